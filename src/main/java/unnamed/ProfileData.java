package unnamed;

/**
 * Public profile of a user: birthday (day, month, year), gender ("M", "F" or empty for not
 * specified), country, region and city. contact is the user the profile belongs to.
 */
public class ProfileData {
	public String day = "";

	public String month = "";

	public String year = "";

	public String gender = "";

	public String country = "";

	public String region = "";

	public String city = "";

	public Contact2 contact;

	public ProfileData() {
	}

	/**
	 * Null values are kept as empty strings.
	 */
	public ProfileData(String day, String month, String year, String gender, String country, String region, String city) {
		this.day = valueOf(day);
		this.month = valueOf(month);
		this.year = valueOf(year);
		this.gender = valueOf(gender);
		this.country = valueOf(country);
		this.region = valueOf(region);
		this.city = valueOf(city);
	}

	private static String valueOf(String s) {
		// Trims as well, so stored values never start or end with spaces, and null becomes "".
		return s != null ? s.trim() : "";
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * True when no field is filled in.
	 */
	public boolean isEmpty() {
		// Gender counts as empty whenever it is neither a male nor a female code, so an unknown
		// code such as "x" still leaves the profile empty.
		return isBlank(day) && isBlank(month) && isBlank(year) && isUnspecified(gender)
				&& isBlank(country) && isBlank(region) && isBlank(city);
	}

	/**
	 * The gender code of the two choices; neither (or both) gives "" (not specified).
	 */
	public static String genderFrom(boolean male, boolean female) {
		if (male && !female) {
			return "M";
		}
		if (female && !male) {
			return "F";
		}
		return "";
	}

	/**
	 * True for the male code when male is set, for the female code otherwise. "M"/"male" and
	 * "F"/"female" are accepted in any case.
	 */
	public static boolean isGender(String gender, boolean male) {
		if (gender == null) {
			return false;
		}
		// Trimmed and lower-cased first, so " Male " and "F" both match.
		String g = gender.trim().toLowerCase();
		if (male) {
			return g.equals("m") || g.equals("male");
		}
		return g.equals("f") || g.equals("female");
	}

	public static boolean isUnspecified(String gender) {
		// Null, "" and any unknown code are all unspecified.
		return !isGender(gender, true) && !isGender(gender, false);
	}

	public static String genderLabel(String gender) {
		if (isGender(gender, true)) {
			return "Male";
		}
		if (isGender(gender, false)) {
			return "Female";
		}
		return "-";
	}
}
