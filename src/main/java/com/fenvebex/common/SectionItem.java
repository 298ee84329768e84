/*
 * Pairs a label with a conversation section ranked NEW through OLDER.
 */
package com.fenvebex.common;

public class SectionItem
{
	public enum ConverationsSections
	{
		/**
		 * getInt returns the declared rank 0 to 4, which matches declaration order.
		 */
		NEW(0), TODAY(1), YESTERDAY(2), THISWEEK(3), OLDER(4);
	
		private int value;
	
		ConverationsSections(int Value) 
		{
			this.value = Value;
		}
	
		public int getInt()
		{
			return this.value;
		}
	}
	
	/**
	 * Leaves Text null and SortOrder NEW.
	 */
	public SectionItem()
	{
		
	}
	
	public SectionItem(String Text, ConverationsSections SortOrder)
	{
		this.Text = Text;
		this.SortOrder = SortOrder;
	}
	
	public String Text = null;
	public ConverationsSections SortOrder = ConverationsSections.NEW;
}
