/*
 * Mutable holder for a banner entry: a text, an integer rank, a month string and a drawable name.
 * The constructor sets all four at once and plain getters and setters read or replace each one.
 */
package com.renvato.model;

public class Banner {
	
	private String text;
	private int rank;
	private String month;
	private String drawable;
	
	public Banner(String text, int rank, String month, String drawable){
		this.text = text;
		this.rank = rank;
		this.month = month;
		this.drawable = drawable;
	}
	
	public void setText(String text){
		this.text = text;
	}
	public String getText(){
		return text;
	}
	
	public void setRank(int rank){
		this.rank = rank;
	}
	public int getRank(){
		return rank;
	}
	
	public void setMonth(String month){
		this.month = month;
	}
	public String getMonth(){
		return month;
	}
	
	public void setDrawable(String drawable){
		this.drawable = drawable;
	}
	public String getDrawable(){
		return drawable;
	}

}
