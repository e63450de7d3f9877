/*
 * Compound view that inflates defined_view into itself and pairs a name label with an on/off
 * image, plus an id and a state flag held in fields.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DefinedSwitchView extends LinearLayout{

	
	private ImageView imgState = null;
	private TextView tvName = null;
	/**
	 * Stays -1 until setID is called.
	 */
	private int id = -1;
	private boolean isState = false;
	private Context context;
	
	public DefinedSwitchView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.defined_view, 
				this, true);
		
		imgState = findViewById(R.id.imgState);
		tvName = findViewById(R.id.tvName);
	}
	
	public DefinedSwitchView(Context context,AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.defined_view, 
				this, true);
		
		imgState = findViewById(R.id.imgState);
		tvName = findViewById(R.id.tvName);
	}
	
	public void setID(int id, Context mContext){
		this.id = id;
		context = mContext;
	}
	
	public int getID(){
		return id;
	}
	
	public String getName(){
		return tvName.getText().toString();
	}
	
	public void setName(String name){
		tvName.setText(name);
	}

	public boolean isState() {
		return isState;
	}

	/**
	 * Changes the flag only; setSwitch also swaps the image between define_open and define_close.
	 */
	public void setState(boolean isState) {
		this.isState = isState;
	}
	
	public void setSwitch(boolean isState){
		this.isState = isState;
		if(this.isState)
			imgState.setImageResource(R.drawable.define_open);
		else
			imgState.setImageResource(R.drawable.define_close);
	}
	
}
