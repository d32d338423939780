/*
 * Holds four float insets in the order top, right, bottom, left. They are built directly or parsed
 * from a string of one, two or four numbers; with two numbers the first is vertical and the second
 * horizontal. The three patterns are compiled lazily and shared by all calls.
 */
package com.ixbevo.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public
class Edges
{
	private static Pattern ptnTrbl1 = null;
	private static Pattern ptnTrbl2 = null;
	private static Pattern ptnTrbl4 = null;

	public float top;
	public float right;
	public float bottom;
	public float left;


	public
	Edges (float top, float right, float bottom, float left)
	{
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.left = left;
	}


	public
	Edges (float vertical, float horizontal)
	{
		this.top = vertical;
		this.bottom = vertical;

		this.left = horizontal;
		this.right = horizontal;
	}


	public
	Edges (float v)
	{
		this.top = v;
		this.right = v;
		this.bottom = v;
		this.left = v;
	}


	public
	Edges ()
	{
		// Empty constructor
	}


	/**
	 * Tries the four-value pattern first, then the two-value one, then the one-value one, and each
	 * must match the whole string, so three numbers or any other text return null. Tokens are runs
	 * of digits, signs and dots, converted with 0f passed as the default to TypeUtil.toFloat.
	 * Example: " 4 8 " gives 4 for top and bottom and 8 for left and right.
	 */
	static
	public
	Edges createFromString (String str)
	{
		if ((str == null) || (str.isEmpty() == true))
			return null;

		// Pattern/done once only
		if (Edges.ptnTrbl4 == null)
		{
			// The null check is repeated under the class lock so that concurrent first calls
			// compile each pattern once.
			synchronized (Edges.class)
			{
				if (Edges.ptnTrbl4 == null)
				{
					Edges.ptnTrbl4 = Pattern.compile ("\\s*([\\+\\-\\.\\d]+)\\s+([\\+\\-\\.\\d]+)\\s+([\\+\\-\\.\\d]+)\\s+([\\+\\-\\.\\d]+)\\s*");
				}
			}
		}

		// Pattern/done once only
		if (Edges.ptnTrbl2 == null)
		{
			synchronized (Edges.class)
			{
				if (Edges.ptnTrbl2 == null)
				{
					Edges.ptnTrbl2 = Pattern.compile ("\\s*([\\+\\-\\.\\d]+)\\s+([\\+\\-\\.\\d]+)\\s*");
				}
			}
		}

		// Pattern/done once only
		if (Edges.ptnTrbl1 == null)
		{
			synchronized (Edges.class)
			{
				if (Edges.ptnTrbl1 == null)
				{
					Edges.ptnTrbl1 = Pattern.compile ("\\s*([\\+\\-\\.\\d]+)\\s*");
				}
			}
		}

		Matcher m = Edges.ptnTrbl4.matcher (str);
		if (m.matches() == true)
		{
			float top = TypeUtil.toFloat (m.group (1), 0f);
			float right = TypeUtil.toFloat (m.group (2), 0f);
			float bottom = TypeUtil.toFloat (m.group (3), 0f);
			float left = TypeUtil.toFloat (m.group (4), 0f);

			return new Edges (top, right, bottom, left);
		}

		m = Edges.ptnTrbl2.matcher (str);
		if (m.matches() == true)
		{
			float y = TypeUtil.toFloat (m.group (1), 0f);
			float x = TypeUtil.toFloat (m.group (2), 0f);

			return new Edges (y, x);
		}

		m = Edges.ptnTrbl1.matcher (str);
		if (m.matches() == true)
		{
			float trbl = TypeUtil.toFloat (m.group (1), 0f);

			return new Edges (trbl);
		}

		// No valid value detected
		return null;
	}


	/**
	 * Scales in place rather than returning a copy, so every holder of this instance sees the new
	 * values.
	 */
	public
	void scale (float scale)
	{
		this.top *= scale;
		this.right *= scale;
		this.bottom *= scale;
		this.left *= scale;
	}
}
