package com.cyvinix.fitness.iosdialogtheme;

/**
 * One row of an IosDialog: its text and the value handed to onClickItem.
 */
public class SheetItem {
	String name;
	int which;

	public SheetItem(String name, int which) {
		this.name = name;
		this.which = which;
	}
}
