/*
 * Clickable compound button that inflates img_text_bt into itself and exposes its image, text, dot
 * marker and progress bar through small setters. Open, Close, Disable and BlueButton replace the
 * image view's background, while setImgResource sets its foreground image, so both can show at
 * once. StatusFlag is stored separately, and none of these calls change it.
 */
package com.valnotix.hlk_sw16_mycolud;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ImageTextButton1  extends RelativeLayout{
    private ImageView imgView;//图片
    private TextView textView;//文本
    private ImageView dot;//提示点
    private  ProgressBar progressBar; 
    /**
     * Boxed Boolean starting false; setStatusFlag stores whatever it is given, null included.
     */
    private Boolean StatusFlag=false;
  
    public ImageTextButton1(Context context) {
        // Passes null attributes to the two-argument constructor, so both constructors inflate the
        // same layout and look up the same views.
        this(context, null);
    }
  
    public ImageTextButton1(Context context, AttributeSet attrs) {
        super(context, attrs);
       
        LayoutInflater.from(context).inflate(R.layout.img_text_bt, this, true);
       
        imgView = findViewById(R.id.imgview);
        textView = findViewById(R.id.textview);
        progressBar= findViewById(R.id.progressBar1);
        dot = findViewById(R.id.dot);
        // Makes the whole layout, not only its children, take clicks and focus.
        setClickable(true);  
        setFocusable(true); 
        
        Log.i("ImageTextButton1", "按钮初始化");
    }
  
    /**
     * 设置图片
     * @param resId
     */
    public void setImgResource(int resId){
        imgView.setImageResource(resId);  
    }
    /**
     * 设置文本
     * @param text
     */
    public void setText(String text){
        textView.setText(text);
    }
    /**
     * 设置文本颜色
     * @param color
     */
    public void setTextColor(int color){
        textView.setTextColor(color);
    }
    /**
     * 设置文本大小
     * @param size
     */
   public void setTextSize(float size){
       textView.setTextSize(size); 
   }
   
   public void show(){
	 System.out.println("我的自定义按钮"); 
	 imgView.setVisibility(View.VISIBLE); 
   }
   
   /**
    * INVISIBLE keeps the image's space in the layout. show makes the image visible again.
    */
   public void hide(){
	
	   imgView.setVisibility(View.INVISIBLE);
   }
   
   /**
    * Same effect as setText.
    */
   public void setMyText(String text){
       textView.setText(text);
      
   }
   
   /**
    * 设置按钮的状态标志，true为On，false为off
    * @param status
    */
   public void setStatusFlag( Boolean status) {
	   StatusFlag= status ;
 }
   public Boolean getStatusFlag() {		 
       return StatusFlag;
 }
   
   public void Open() {	
	   imgView.setBackgroundResource(R.drawable.on);

}
   
   public void Close() {	
	   imgView.setBackgroundResource(R.drawable.off);

}
   
   public void DotShow() {	
	   dot.setVisibility(View.VISIBLE);
}
   
   public void DotHide() {	
	   // Like hide, INVISIBLE keeps the dot's space in the layout; DotShow makes it visible again.
	   dot.setVisibility(View.INVISIBLE);
}
   public void Disable(){
	   imgView.setBackgroundResource(R.drawable.disable);
   }
   
   public void BlueButton(){
	   imgView.setBackgroundResource(R.drawable.bluebutton);
   }
   
   public void ProgressBarShow(){
	   progressBar.setVisibility(View.VISIBLE);
   }
   
   public void ProgressBarHide(){
	   // INVISIBLE, like DotHide, keeps the bar's space; ProgressBarShow restores it.
	   progressBar.setVisibility(View.INVISIBLE);
   }
   

}
