/*
 * Holds one timer entry: an action flag, hour, minute and week text, and a number, with plain
 * getters and setters.
 */
package com.valnotix.hlk_sw16.dao;

public class ButtonTimerInfoCache {
    private int number;
    private boolean blAction;
    private String strHour;
    private String strMinute;
    private String strWeek;
    public ButtonTimerInfoCache(){}
    public ButtonTimerInfoCache(boolean blAction, String strHour, String strMinute,String strWeek,int number) {
        this.blAction = blAction;
        this.strHour = strHour;
        this.strMinute = strMinute;
        this.strWeek=strWeek;
        this.number=number;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public boolean isBlAction() {
        return blAction;
    }

    public void setBlAction(boolean blAction) {
        this.blAction = blAction;
    }

    public String getStrHour() {
        // Pads a one-character hour with a single leading zero and stores the result back, so "7"
        // becomes "07" on this and every later read; longer text is left as it is.
        if(strHour.length()<2){
            strHour="0"+strHour;
        }
        return strHour;
    }

    public void setStrHour(String strHour) {
        this.strHour = strHour;
    }

    public String getStrMinute() {
        // Same one-zero padding as the hour, also written back into the field.
        if(strMinute.length()<2){
            strMinute="0"+strMinute;
        }
        return strMinute;
    }

    public void setStrMinute(String strMinute) {
        this.strMinute = strMinute;
    }

    public String getStrWeek() {
        return strWeek;
    }

    public void setStrWeek(String strWeek) {
        this.strWeek = strWeek;
    }
}
