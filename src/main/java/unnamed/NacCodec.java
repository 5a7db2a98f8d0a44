package unnamed;

public class NacCodec
{
	private static String normalize(String str)
	{
		str = str.trim().toUpperCase();
		str = StringUtil.replace(str, "  ", " ");
		return str;
	}

	public static boolean isValid(String str)
	{
		return validate(str) == null;
	}
	
	/**
	 * Returns an error message, or null when valid. Each coordinate holds 1 to 7 characters, and
	 * both must be the same length. A range "low-high" replaces the last digits of low with high.
	 */
	public static String validate(String str)
	{
		// Normalize input
		str = normalize(str);
		int i, l = str.length();
		
		// Find space char
		int spacePos = str.indexOf(' ');
		if (spacePos < 1 || spacePos > l - 2)
			return "Invalid position for space";
		if (str.indexOf(' ', spacePos + 1) >= 0)
			return "Invalid position for space";
		String[] coords = new String[] { str.substring(0, spacePos), str.substring(spacePos + 1) };

		// Check the length of each coordinate
		int[] coordLength = new int[2];
		for (i = 0; i < 2; i++)
		{
			// Find dash
			coordLength[i] = coords[i].length();
			int hyphenPos = coords[i].indexOf('-');
			if (hyphenPos >= 0)
			{
				String low = coords[i].substring(0, hyphenPos), high = coords[i].substring(hyphenPos + 1);
				if (high.indexOf('-') >= 0)
					return "Invalid position for hyphens";
				int lowLength = low.length(), highLength = high.length();
				coordLength[i] = lowLength;
				if (lowLength < 1 || lowLength > 7)
					return "Invalid NAC code length";
				if (lowLength < highLength || highLength < 1)
					return "Invalid position for hyphens";
			}
			else
				if (coordLength[i] < 1 || coordLength[i] > 7)
					return "Invalid NAC code length";
		}
		if (coordLength[0] != coordLength[1])
			return "Invalid NAC code length";
		
		// Test character range
		byte[] b = StringUtil.toBytes(str);
		for (i = 0; i < l; i++)
			if ("0123456789BCDFGHJKLMNPQRSTVWXZ- ".indexOf(b[i]) < 0)
				return "Illegal character: " + (char)b[i];
			
		// Everything checks out
		return null;
	}

	// Produce a single-coordinate string
	private static String formatCoordinate(int c, int precision, boolean isLatitude)
	{
		// Scale into a 64 bit integer
		long c64 = (long)c * 30;
		long range = isLatitude ? 180000000L : 360000000L;

		// Convert
		StringBuffer sb = new StringBuffer();
		for (int digitNo = 0; digitNo < precision; digitNo++)
		{
			// Compute index into character table and remainder
			int digit = (int)(c64 / range);
			c64 %= range;
			c64 *= 30;

			// Look up the character and append it
			sb.append("0123456789BCDFGHJKLMNPQRSTVWXZ- ".charAt(digit));
		}

		// Done
		return sb.toString();
	}
	
	/**
	 * mode 0 gives the lower cell edge, mode 1 the upper edge, mode 2 the cell centre (2 cell + 1 over
	 * twice w). Values are in degrees times 1e6, offset to start at 0.
	 */
	private static int parseCoordinate(String coord, boolean isLatitude, int mode, boolean roundUp) throws Exception
	{
		// Evaluate each character to obtain the overall argument
		byte[] b = StringUtil.toBytes(coord);
		int l = b.length;
		if (l < 1 || l > 7)
			throw new Exception("Invalid NAC length");
		long cell = 0, w = 1;
		for (int charNo = 0; charNo < l; charNo++)
		{
			int digit = "0123456789BCDFGHJKLMNPQRSTVWXZ- ".indexOf(b[charNo]);
			// Multiply before the range check. At most 7 digits, so w is no more than 30^7, which
			// fits in a long together with the 3.6e8 multiplier (halved for the centre below).
			cell *= 30;
			if (digit < 0 || digit >= 30)
				throw new Exception("Illegal character: " + (char)b[charNo]);
			cell += digit;
			w *= 30;
		}
		
		// Shift for the min or max value
		if (mode == 1)
			cell++;
		else if (mode == 2)
		{
			// The range is halved below instead of doubling w, so n still fits in a long.
			cell = (cell << 1) + 1;
		}
		
		// Normalize
		long n = cell * ((isLatitude ? 180000000L : 360000000L) >> (mode == 2 ? 1 : 0));
		
		// Multiply and divide
		int result = (int)(n / w);
		
		// Adjust if we want to round upwards
		if (roundUp && n % w != 0)
			result++;

		// Done
		return result;
	}

	// Format the given point using the configured precision
	public static String formatPoint(GeoPoint p)
	{
		return formatPointWithPrecision(p, Settings.nacPrecision);
	}
	
	// Format the given point to the specified precision
	public static String formatPointWithPrecision(GeoPoint p, int precision)
	{
		// Convert coordinates
		int x = p.lon + 180000000;
		int y = p.lat + 90000000;
		
		// Clip to valid interval
		if (x < 0)
			x = 0;
		// Kept below the full range so the first digit stays within 0..29.
		if (x >= 360000000L)
			x = 359999999;
		if (y < 0)
			y = 0;
		if (y >= 180000000L)
			y = 179999999;

		// Format
		return 
				formatCoordinate(x, precision, false) + 
				' ' + 
				formatCoordinate(y, precision, true);
	}
	
	public static GeoPoint parsePoint(String str) throws Exception
	{
		// Normalize input
		str = normalize(str);
		
		// Check if this is a range
		if (str.indexOf('-') >= 0)
		{
			Bounds bounds = parseBounds(str);
			return bounds.getCenter();
		}
		
		// Split
		String[] coords = StringUtil.split(str, ' ');
		
		// Evaluate
		int x = parseCoordinate(coords[0], false, 2, false);
		int y = parseCoordinate(coords[1], true, 2, false);
		
		// Normalize coordinates
		return new GeoPoint(
				x - 180000000, 
				y - 90000000);
	}
	
	public static Bounds parseBounds(String str) throws Exception
	{
		return parseRange(str, true);
	}
	
	public static Bounds parseRange(String str, boolean roundDown) throws Exception
	{
		// Normalize input
		str = normalize(str);

		// Split into substrings
		String[] coords = StringUtil.split(str, ' ');
		
		// Parse horizontal
		int hyphenPos = coords[0].indexOf('-');
		int minX, maxX;
		if (hyphenPos < 0)
		{
			minX = parseCoordinate(coords[0], false, 0, roundDown);
			maxX = parseCoordinate(coords[0], false, 1, !roundDown);
		}
		else
		{
			// Find the prefix both have in common
			String minXString = coords[0].substring(0, hyphenPos);
			minX = parseCoordinate(minXString, false, 0, roundDown);
			String rest = coords[0].substring(hyphenPos + 1);
			int digitNo = minXString.length();
			int dashLength = rest.length();
			if (dashLength > digitNo)
				throw new Exception("Invalid range in NAC");
			// The upper bound copies the shared prefix of the low string and replaces its tail.
			// Example: "HBJ-K" gives "HBK".
			String maxXString = minXString.substring(0, digitNo - dashLength) + rest;
			maxX = parseCoordinate(maxXString, false, 1, !roundDown);
		}
		
		// Parse vertical
		hyphenPos = coords[1].indexOf('-');
		int minY, maxY;
		if (hyphenPos < 0)
		{
			// Degenerate interval
			minY = parseCoordinate(coords[1], true, 0, roundDown);
			maxY = parseCoordinate(coords[1], true, 1, !roundDown);
		}
		else
		{
			// Find the prefix both have in common
			String minYString = coords[1].substring(0, hyphenPos);
			minY = parseCoordinate(minYString, true, 0, roundDown);
			String rest = coords[1].substring(hyphenPos + 1);
			int digitNo = minYString.length();
			int dashLength = rest.length();
			if (dashLength > digitNo)
				throw new Exception("Invalid range in NAC");
			String maxYString = minYString.substring(0, digitNo - dashLength) + rest;
			maxY = parseCoordinate(maxYString, true, 1, !roundDown);
		}
		
		// Normalize coordinates
		return new Bounds(
				minX - 180000000, 
				minY - 90000000, 
				maxX - 180000000, 
				maxY - 90000000);
	}

	/**
	 * precision -1 picks the shortest code that separates the two corners, starting from 5 digits.
	 * This call normalizes the given bounds in place.
	 */
	public static String formatBounds(Bounds bounds, int precision)
	{
		// Normalize the bounds
		bounds.normalize();

		// Fix down the number of digits to use
		int digits = precision;
		if (precision == -1)
			digits = 5;
		
		// Get the two corners
		String minCorner = formatPointWithPrecision(new GeoPoint(bounds.minX, bounds.minY), digits);
		String maxCorner = formatPointWithPrecision(new GeoPoint(bounds.maxX, bounds.maxY), digits);

		// Split the two corners
		String[][] range = new String[][]
		{
				StringUtil.split(minCorner, ' '),
				StringUtil.split(maxCorner, ' ')
		};
		
		// If computing the maximal range, we do a correction to take the lowest
		// position of "collision"
		if (precision == -1)
		{
			for (int dimensionNo = 0; dimensionNo < 2; dimensionNo++)
			{
				byte[] minCornerBytes = StringUtil.toBytes(range[0][dimensionNo]);
				byte[] maxCornerBytes = StringUtil.toBytes(range[1][dimensionNo]);
				int digitNo;
				for (digitNo = 0; digitNo < digits && minCornerBytes[digitNo] == maxCornerBytes[digitNo]; digitNo++)
					;
				// Shortens the length to one digit past the first difference, shared across both
				// dimensions.
				if (digitNo < digits - 1)
					digits = digitNo + 1;
			}
		}
		
		// Compute the common part of each string
		StringBuffer sb = new StringBuffer();
		for (int dimensionNo = 0; dimensionNo < 2; dimensionNo++)
		{
			byte[] minCornerBytes = StringUtil.toBytes(range[0][dimensionNo]);
			byte[] maxCornerBytes = StringUtil.toBytes(range[1][dimensionNo]);
			int digitNo;
			for (digitNo = 0; digitNo < digits && minCornerBytes[digitNo] == maxCornerBytes[digitNo]; digitNo++)
				;
			if (digitNo < digits)
			{
				// There is a difference - render a (reduced) range
				sb.append(precision == -1 ? range[0][dimensionNo].substring(0, digitNo + 1) : range[0][dimensionNo]);
				sb.append('-');
				// In automatic mode only the single differing digit goes after the hyphen,
				// matching the prefix-replacement form that parseRange reads.
				sb.append(precision == -1 ? range[1][dimensionNo].substring(digitNo, digitNo + 1) : range[1][dimensionNo].substring(digitNo));
			}
			else
				// There is no difference - render a single coordinate
				sb.append(range[0][dimensionNo].substring(0, digits));		
			if (dimensionNo == 0)
				sb.append(' ');
		}
		
		return sb.toString();
	}
}
