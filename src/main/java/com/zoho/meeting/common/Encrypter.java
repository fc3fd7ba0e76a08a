package com.zoho.meeting.common;

import java.util.ArrayList;

/** Polyalphabetic substitution over a fixed character map, keyed by a repeating keyword. */
class Encrypter
{
	String charStr ="";
	char charArr [];
	ArrayList rows = new ArrayList();
	String theMessage = "";

	public	Encrypter()
	{
		charStr="H8AJzaij0pV7_Qhn{vwtl\"(,`~D>m\\O:W]4L6u1.Zb/I[$dCGE9&%TB#Ske5@?*xPU)=}'M^c;YK!q2|rgsRo<Nyf+-3XF";
		setMap(charStr);
	}
	public Encrypter(String strApi)
	{
		// Any casing of "api_key" selects a map lacking some characters of the default one. Text
		// must be decrypted under the map that encrypted it.
		if(strApi.toUpperCase().equals("API_KEY"))
		{
			charStr="H8AJzaij0pV7_Qhn{vwtl(,~D>mO:W]4L6u1.ZbI[$dCGE9&TB#Ske5@?*xPU)=}'M^c;YK!q2|rgsRo<Nyf+-3XF";
		}
		else
		{

			charStr="H8AJzaij0pV7_Qhn{vwtl\"(,`~D>m\\O:W]4L6u1.Zb/I[$dCGE9&%TB#Ske5@?*xPU)=}'M^c;YK!q2|rgsRo<Nyf+-3XF";
		}
		setMap(charStr);
	}

	/**	Sets the character map and rebuilds the square of its rotations.
	 *		@param	m	the character map to be used */
	public void setMap(String m)
	{
		charStr = m;
		charArr = m.toCharArray();
		setSquare(charArr);
	}
	/**	Encrypts the message with the built-in keyword.
	 *		@param m the message to be encrypted
	 *		@return  the encrypted message */


	public String encrypt(String m)
	{
		String k = "KEYWORD_PLACEHOLDER";

		String encrypted_message = "";
        String key = setKeyword(m, k);
        for (int i = 0; i < m.length(); i++)
        {
            int r = findRow(key.charAt(i));
            // Every message character must occur in the map. Otherwise indexOf gives -1 and charAt
            // throws StringIndexOutOfBoundsException.
            int c = charStr.indexOf("" + m.charAt(i));
            encrypted_message = encrypted_message + ((String)rows.get(r)).charAt(c);
        }
		return encrypted_message;
	}



	/**	Decrypts the message with the built-in keyword.
	 *		@param m the message to be decrypted
	 *		@return  the decrypted message */
	public String decrypt(String m)
	{
		String k = "KEYWORD_PLACEHOLDER";
        String real_message = "";
        String key = setKeyword(m, k);
        for (int i = 0; i < m.length(); ++i)
        {
	        int r = findRow(key.charAt(i));
	        String x = (String)rows.get(r);
	        String c = "" + m.charAt(i);
	        // Reverses encrypt: the key character picks the same row, and the cipher character's
	        // position in that row gives the plain character's position in the map.
	        real_message = real_message + charStr.charAt(x.indexOf(c));
        }

		return real_message;
	}


	/**	Fills the square with every rotation of the character map; the unrotated map is the last row.
	 *		@param x the character map */
	private void setSquare(char [] x)
	{
		int n = x.length;

		for (int i = 1; i < n; ++i)
		{
            String temp = "";
            for (int t = i; t < n; ++t)
            {
                temp = temp + "" + x[t];
            }

            for (int t = 0; t < i; ++t)
            {
               temp = temp + "" + x[t];
            }
            // Row i-1 is the map rotated left by i, so row r starts with map character r+1. The
            // square ends with exactly as many rows as the map has characters.
            rows.add(i-1,temp);
        }
        rows.add(rows.size(),new String(x));
    }

	/** Repeats the keyword until it is as long as the message. */
	private String setKeyword(String M, String k)
	{
		int n = (M.length() / k.length());
        String key = "";
        String temp = k;
        for (int i = 0; i < Math.floor(n); i++)
			key = key + temp;
        // For example, a 45-character message with a 19-character keyword gets two full copies
        // (38) plus the keyword's first 7 characters. An empty message gives an empty key.
        key = key + temp.substring(0,M.length() - key.length());
        return key;
	}



	/**	Finds the row that starts with the char n
	 *		@param n the character to be found
	 *		@return the row number, or 0 if no row starts with it */
	private int findRow(char n)
	{
		for (int i = 0; i < rows.size(); ++i)
		{
			char x = ((String)rows.get(i)).charAt(0);
			if (x == n)
				return i;
        }
        // A key character missing from the map falls back to row 0, the same row as the map's
        // second character.
        return 0;
	}



}
