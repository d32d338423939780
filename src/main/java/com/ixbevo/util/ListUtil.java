/*
 * Static list helpers for picking a random item, testing membership by identity or by equality,
 * finding an identity-based index, taking a set-style difference, and looking up items by identity
 * through Ref or WeakReference holders. Every method accepts a null list and answers null, false
 * or -1.
 */
package com.ixbevo.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ListUtil {

    public static <T> T anyItem(List<T> list) {
        if ( list==null || list.size()==0 )
            return null;
        return list.get(getRandomGenerator().nextInt(list.size()));
    }

    /**
     * The generator is created on first use and reused for every later anyItem call.
     */
    private static Random randomGenerator;
    public static Random getRandomGenerator() {
        if ( randomGenerator ==null )
            randomGenerator =new Random();
        return randomGenerator;
    }

    /**
     * The check uses ==, so an equal but distinct object does not count as a match.
     */
    public static <T> boolean hasInstance(List<T> list, T item) {
		if ( list==null )
			return false;
		for ( T i : list )
			if ( i==item )
				return true;
		return false;
	}

    /**
     * A null element matches only a null item.
     */
    public static <T> boolean hasObject(List<T> list, T item) {
        if ( list==null )
            return false;
        for ( T i : list )
            if ( i==item || (i!=null && i.equals(item)) )
                return true;
        return false;
    }

    public static <T> int indexOfInstance(ArrayList<T> list, T item) {
        if ( list==null )
            return -1;
        int n=0;
        for ( T t : list ) {
            if ( t==item )
                return n;
            n++;
        }
        return -1;
    }

	public static <T> List<T> minus(List<T> origin, List<T> exclude) {
		if ( origin==null )
			return null;
		// With nothing to exclude, the same origin list is returned rather than a copy, so changes
		// to the result also change origin.
		if ( exclude==null || exclude.size()==0 )
			return origin;
		List<T> result = new ArrayList<T>(origin);
		// removeAll drops every element that equals any excluded one. For example, [a,b,a,c] minus
		// [a] gives [b,c].
		result.removeAll(exclude);
		return result;
	}

	public static <T> boolean refListHasInstance(List<Ref<T>> refList, T item) {
		if ( refList==null )
			return false;
		for ( Ref<T> ref : refList )
			if ( ref!=null && ref.get()==item )
				return true;
		return false;
	}

	/**
	 * A cleared reference yields null, so searching for a null item matches cleared entries.
	 */
	public static <T> boolean weakReferenceListHasInstance(List<WeakReference<T>> weakReferenceList, T item) {
		if ( weakReferenceList==null )
			return false;
		for ( WeakReference<T> wr : weakReferenceList )
			if ( wr!=null && wr.get()==item )
				return true;
		return false;
	}
}
