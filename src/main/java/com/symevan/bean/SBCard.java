package com.symevan.bean;

/**
 * Social security card data
 */
public class SBCard {
	
	/**
	 * IDNo ID card number
	 */
	public String IDNo;
	/**
	 * cardNo Contact number
	 */
	public String cardNo;
	/**
	 * cardHolder Cardholder name 
	 */
	public String cardHolder;
	/**
	 * sex Gender
	 */
	public String sex;
	/**
	 * nation national
	 */
	public String nation;
	/**
	 * birth IC card, birth date
	 */
	public String birth;
	/**
	 * cardBirth ID card, date of birth
	 */
	public String cardBirth;
	/**
	 * cardExp ID card expiration date
	 */
	public String cardExp;

	/**
	 * Each field goes on its own line, wrapped in single quotes; a null field prints as the text
	 * null inside the quotes.
	 */
	@Override
	public String toString() {
		return "SBCard{\n" +
				"IDNo='" + IDNo + '\'' + "\n" +
				"cardNo='" + cardNo + '\'' + "\n" +
				"cardHolder='" + cardHolder + '\'' + "\n" +
				"sex='" + sex + '\'' + "\n" +
				"nation='" + nation + '\'' + "\n" +
				"birth='" + birth + '\'' + "\n" +
				"cardBirth='" + cardBirth + '\'' + "\n" +
				"cardExp='" + cardExp + '\'' + "\n" +
				'}';
	}
}
