package com.renvato.iap;

/**
 * One coin pack as the Play store describes it. The price is the store's formatted text; the
 * price in micros is what packs are sorted by.
 */
public class Coin {

	private String title;
	private String desc;
	private String price;
	private String productId;
	private String type;
	private String sku;
	private Long priceMicros;

	public Coin(String title, String desc, String price, String productId, String type, String sku, Long priceMicros) {
		this.title = title;
		this.desc = desc;
		this.price = price;
		this.productId = productId;
		this.type = type;
		this.sku = sku;
		this.priceMicros = priceMicros;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public String getPrice() {
		return price;
	}

	public String getProductId() {
		return productId;
	}

	public String getType() {
		return type;
	}

	public Long getPriceMicros() {
		return priceMicros;
	}
}
