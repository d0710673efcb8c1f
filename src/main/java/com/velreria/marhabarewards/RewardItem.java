package com.velreria.marhabarewards;

/**
 * Holds one reward's display fields as strings.
 */
public class RewardItem {

	private String name,code,type,category,description,date,amount,imageUrl,status;


	/**
	 * The id argument is never stored. Note that imageUrl comes before status, date and amount in
	 * the argument order, which differs from the field order.
	 */
	public RewardItem( String name, String code, String type, String category, String description, String imageUrl,String id,String status, String date, String amount) {

		this.name = name;
		this.code = code;
		this.type = type;
		this.category = category;
		this.description = description;
		this.imageUrl=imageUrl;
		this.status=status;
		this.date = date;
		this.amount=amount;

	}


	public String getImageUrl() {
		return imageUrl;
	}

	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	public String getAmount() {
		return amount;
	}
	public String getCategory() {
		return category;
	}
	public String getType() {
		return type;
	}
	public String getDate() {
		return date;
	}
	public String getCode() {
		return code;
	}
	public String getStatus() {
		return status;
	}
}
