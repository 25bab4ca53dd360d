package it.torvetro.AlcoholCalculator;

import java.util.HashMap;

public class Country {
	private HashMap<String,Float> country_limits;
	
	public Country() {
		country_limits = new HashMap<String,Float>();

		// Later entries for the same code overwrite earlier ones
		
		country_limits.put("cz", (float) 0.00); // Czech Republic
		country_limits.put("sk", (float) 0.00); // Slovakia
		country_limits.put("ro", (float) 0.00); // Romania
		country_limits.put("ru", (float) 0.00); // Russia
		country_limits.put("om", (float) 0.00); // Oman
		country_limits.put("bn", (float) 0.00); // Brunei Darussalam
		country_limits.put("fj", (float) 0.00); // Fiji
		country_limits.put("sa", (float) 0.00); // Saudi Arabia
		country_limits.put("ae", (float) 0.00); // United Arab Emirates
		country_limits.put("br", (float) 0.00); // Brazil
		country_limits.put("hr", (float) 0.00); // Croatia
		country_limits.put("bd", (float) 0.00); // Bangladesh
		country_limits.put("pk", (float) 0.00); // Pakistan
		country_limits.put("hu", (float) 0.00); // Hungary
		country_limits.put("ge", (float) 0.00); // Georgia
		country_limits.put("cn", (float) 0.20); // China
		country_limits.put("es", (float) 0.20); // Spain
		country_limits.put("pl", (float) 0.20); // Poland
		country_limits.put("no", (float) 0.20); // Norway
		country_limits.put("nl", (float) 0.20); // The Netherlands
		country_limits.put("se", (float) 0.20); // Sweden
		country_limits.put("pe", (float) 0.20); // Peru
		country_limits.put("by", (float) 0.30); // Belarus
		country_limits.put("in", (float) 0.30); // India
		country_limits.put("cs", (float) 0.30); // Yugoslavia
		country_limits.put("jp", (float) 0.30); // Japan
		country_limits.put("uy", (float) 0.30); // Uruguay
		country_limits.put("li", (float) 0.40); // Liechtenstein
		country_limits.put("ar", (float) 0.50); // Argentina
		country_limits.put("au", (float) 0.50); // Australia
		country_limits.put("at", (float) 0.50); // Austria
		country_limits.put("be", (float) 0.50); // Belgium
		country_limits.put("bg", (float) 0.50); // Bulgaria
		country_limits.put("cr", (float) 0.50); // Costa Rica
		country_limits.put("dk", (float) 0.50); // Denmark
		country_limits.put("fi", (float) 0.50); // Finland
		country_limits.put("fr", (float) 0.50); // France
		country_limits.put("de", (float) 0.50); // Germany
		country_limits.put("gr", (float) 0.50); // Greece
		country_limits.put("hk", (float) 0.50); // Hong Kong
		country_limits.put("is", (float) 0.50); // Iceland
		country_limits.put("ie", (float) 0.50); // Ireland
		country_limits.put("il", (float) 0.50); // Israel
		country_limits.put("it", (float) 0.50); // Italy
		country_limits.put("lv", (float) 0.50); // Latvia
		country_limits.put("lu", (float) 0.50); // Luxembourg
		country_limits.put("mk", (float) 0.50); // Macedonia
		country_limits.put("nl", (float) 0.50); // The Netherlands
		country_limits.put("pe", (float) 0.50); // Peru
		country_limits.put("ph", (float) 0.50); // Philippines
		country_limits.put("pt", (float) 0.50); // Portugal
		country_limits.put("si", (float) 0.50); // Slovenia
		country_limits.put("za", (float) 0.50); // South Africa
		country_limits.put("es", (float) 0.50); // Spain
		country_limits.put("ch", (float) 0.50); // Switzerland
		country_limits.put("th", (float) 0.50); // Thailand
		country_limits.put("tw", (float) 0.50); // Taiwan
		country_limits.put("tr", (float) 0.50); // Turkey
		country_limits.put("my", (float) 0.80); // Malaysia
		country_limits.put("mt", (float) 0.80); // Malta
		country_limits.put("mx", (float) 0.80); // Mexico
		country_limits.put("nz", (float) 0.80); // New Zealand
		country_limits.put("sg", (float) 0.80); // Singapore
		country_limits.put("gb", (float) 0.80); // United Kingdom
		country_limits.put("us", (float) 0.80); // U.S.A.
	}
	
	public Float getLimit(String country) {
		// Blood Alcohol Limits; countries not listed default to 0.20
		Float to_return;
		if(!country_limits.containsKey(country)) {
			to_return = (float) 0.20;
		} else {
			to_return = country_limits.get(country);
		}
		return to_return;
	}
	
}
