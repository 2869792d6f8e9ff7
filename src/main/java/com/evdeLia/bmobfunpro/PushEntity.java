/*
 * Holds one push record fetched by Utils.getPushData, which queries every row without a filter and
 * passes each one whose switchX is true to WindowView.switchPushType. The remaining fields carry
 * the image and download URLs, the push type, the APK and package names, a special package and a
 * showTime value, all for that handler to interpret.
 */
package com.evdeLia.bmobfunpro;

import cn.bmob.v3.BmobObject;

public class PushEntity extends BmobObject {
    Boolean switchX;
    String imageUrl;
    String pushType;
    String downLoadUrl;
    String apkName;
    String packageName;
    String specialPackage;
    Integer showTime;

    public Boolean getSwitchX(){
        return switchX;
    }

    public String getImageUrl(){
        return imageUrl;
    }

    public String getPushType(){
        return pushType;
    }

    public String getDownLoadUrl(){
        return downLoadUrl;
    }

    public String getApkName(){
        return apkName;
    }

    public String getPackageName(){
        return packageName;
    }

    public Integer getShowTime(){
        return showTime;
    }

    public String getSpecialPackage(){ return specialPackage; }

    @Override
    public String toString() {
        return "PushEntity{" +
                "switchX=" + switchX +
                ", imageUrl='" + imageUrl + '\'' +
                ", pushType='" + pushType + '\'' +
                ", downLoadUrl='" + downLoadUrl + '\'' +
                ", apkName='" + apkName + '\'' +
                ", packageName='" + packageName + '\'' +
                ", specialPackage='" + specialPackage + '\'' +
                ", showTime=" + showTime +
                '}';
    }
}
