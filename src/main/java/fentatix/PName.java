package fentatix;

import java.util.StringTokenizer;

public class PName
{
	private static String delims_ = ",";
	
	private String[] names_ = null;
	private String[] attrs_ = null;

	public PName(String in)
	{
		parseInputString(in);
	}

	private void parseInputString(String in)
	{
		int count = 0;
		// Empty pieces are skipped, so "cn=x,,o=y" gives two pairs and the arrays match the token
		// count.
		StringTokenizer tok = new StringTokenizer(in,delims_);
		count = tok.countTokens();

		if (count > 0)
		{
			names_ = new String[count];
			attrs_ = new String[count];

			for (int i = 0; i < count; i++)
			{
				names_[i] = null;
				attrs_[i] = null;
			}
		}

		int running_count = 0;
		while (tok.hasMoreTokens())
		{
			splitNameAndAttr(tok.nextToken().trim(),running_count);
			running_count++;
		}

		if (PConfig.debug)
		{
			for (int i = 0; i < count; i++)
				System.out.println("Name: " + names_[i] + " attributes: " + attrs_[i]); 
		}
	}

	private void splitNameAndAttr(String in, int count)
	{
		String name = null;
		String attr = null;

		int subcount = 0;

		StringTokenizer temptok = new StringTokenizer(in,"=");

		// StringTokenizer merges repeated '=', so "a==b" still gives two parts; anything past the
		// second part, as the "c" in "a=b=c", is dropped.
		if (temptok.countTokens() < 2)
		{
			System.err.println("Error in name and attribute format");
			// kept whole with no name, so that it compares as it is
			names_[count] = "";
			attrs_[count] = in;
			return;
		}

		name = temptok.nextToken().trim(); 
		attr = temptok.nextToken().trim(); 

		String upperName = name.toUpperCase();

		// Both spellings become EMAIL so either form on one side matches the other.
		if ((upperName.equals("EMAIL")) || (upperName.equals("EMAILADDRESS")))
			upperName = "EMAIL";

		names_[count] = upperName;

		attrs_[count] = attr;
	}

	/**
	 * Overloads rather than overrides Object.equals, so collections and Object-typed callers still
	 * compare by identity.
	 */
	public boolean equals(PName eqAgainst)
	{
		// For each name/attribute pair in this, look for the same pair
		// in eqAgainst; if any pair is not found, return false
		//
		// Simply put, this must be a subset of eqAgainst for this 
		// to return true

		boolean found2 = false;

		for (int i = 0; i < names_.length; i++)
		{
			String tempn1 = names_[i];
			String tempa1 = attrs_[i];

			found2 = false;

			for (int j = 0; j < eqAgainst.names_.length; j++)
			{
				String tempn2 = eqAgainst.names_[j];
				String tempa2 = eqAgainst.attrs_[j];

				if (tempn1.equals(tempn2) && tempa1.equals(tempa2))
					found2 = true;
			}
			if (found2 == false)
				return false;
		}

		return true;
	}

	@Override
	public String toString()
	{
		StringBuffer name = new StringBuffer();

		for (int i = 0; i < names_.length; i++)
			name.append(names_[i] + " = " + attrs_[i] + "\n");

		return new String(name);
	}
}
