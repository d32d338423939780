package net.clarenceho.crypto;

/**
 * Replacement for net.clarenceho.crypto.RC4 (not served by any registry here): the RC4 stream
 * cipher, which CryptoUtil uses when the platform has no "RC4" Cipher. Each instance continues one
 * key stream, so encrypting and decrypting take a new instance each.
 */
public class RC4 {

    private final int[] s = new int[256];
    private int i;
    private int j;

    public RC4(byte[] key) {
        for (int k = 0; k < 256; k++) {
            s[k] = k;
        }
        for (int k = 0, m = 0; k < 256; k++) {
            m = (m + s[k] + (key[k % key.length] & 0xff)) & 0xff;
            swap(k, m);
        }
    }

    public byte[] rc4(byte[] data) {
        byte[] out = new byte[data.length];
        for (int k = 0; k < data.length; k++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            swap(i, j);
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }

    private void swap(int a, int b) {
        int t = s[a];
        s[a] = s[b];
        s[b] = t;
    }
}
