/*
 * Keeps the Start screen's choices in the Application object so they last as long as the process:
 * MainActivity sets the position index and three button flags, and other code reads them back
 * through the getters.
 */
package com.ixviria.padsave;

import android.app.Application;

public class EntireVariable extends Application {

	/**
	 * The position spinner's index stays 0 until Start is pressed, and the three buttons default
	 * to on.
	 */
	private int		position	= 0;
	private boolean	button1		= true;
	private boolean	button2		= true;
	private boolean	button3		= true;
	private boolean	tab			= false;

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean getButton1() {
		return button1;
	}

	public void setButton1(boolean button1) {
		this.button1 = button1;
	}

	public boolean getButton2() {
		return button2;
	}

	public void setButton2(boolean button2) {
		this.button2 = button2;
	}

	public boolean getButton3() {
		return button3;
	}

	public void setButton3(boolean button3) {
		this.button3 = button3;
	}

	public void setTab(boolean tab) {
		this.tab = tab;
	}

}
