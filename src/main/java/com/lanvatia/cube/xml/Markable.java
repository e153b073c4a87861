/*
 * Holds one marker in a text: its from and to positions, its mark string, whether it opens or
 * closes, whether it has been matched, and a link to its partner marker. A new instance starts
 * unmatched with no partner, and both are set later through the setters.
 */
package com.lanvatia.cube.xml;

public class Markable{

	private int from;
	private int to;
	private String mark;
	private boolean isStart;
	private boolean isMatched;

	private Markable partner;

	public int getFrom() {
		return from;
	}
	public void setFrom(int from) {
		this.from = from;
	}
	public int getTo() {
		return to;
	}
	public void setTo(int to) {
		this.to = to;
	}
	public String getMark() {
		return mark;
	}
	public void setMark(String mark) {
		this.mark = mark;
	}
	public boolean isStart() {
		return isStart;
	}
	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}
	public void setMatched(boolean isMatched) {
		this.isMatched = isMatched;
	}
	public boolean isMatched() {
		return isMatched;
	}

	public void setPartner(Markable partner) {
		this.partner = partner;
	}
	public Markable getPartner() {
		return partner;
	}

	public Markable(int from, int to, String mark, boolean isStart) {
		super();
		this.setFrom(from);
		this.setTo(to);
		this.setMark(mark);
		this.setStart(isStart);
	}

	/**
	 * Example: mark "b", from 3, to 6, opening and unmatched gives "b[3,6] true false".
	 */
	public String toString(){
		return this.mark + "[" + this.from + "," + this.to +"]" +" " + this.isStart +" " + this.isMatched; 
	}

}
