/*
 * Describes one per-game configuration row stored in Bmob. MainActivity reads it through a query
 * on gamePackageName, and Utils.setState uses it to increment count. switchX gates whether an
 * update is offered, version is compared with the installed versionCode, and funcPackageName, url
 * and apkName say which app to launch or which file to download.
 */
package com.evdeLia.bmobfunpro;

import cn.bmob.v3.BmobObject;

public class BmobDataEntity extends BmobObject {
    Boolean switchX;
    String name;
    String gamePackageName;
    String funcPackageName;
    String apkName;
    String url;
    Integer version;
    Integer count;

    public Boolean getSwitchX() {
        return switchX;
    }

    public String getName() {
        return name;
    }

    public String getGamePackageName() {
        return gamePackageName;
    }

    public String getFuncPackageName() {
        return funcPackageName;
    }

    public String getApkName() {
        return apkName;
    }

    public String getUrl() {
        return url;
    }

    public Integer getVersion() {
        return version;
    }

    public Integer getCount(){ return count; }

    @Override
    public String toString() {
        return "BmobDataEntity{" +
                "switchX=" + switchX +
                ", name='" + name + '\'' +
                ", gamePackageName='" + gamePackageName + '\'' +
                ", funcPackageName='" + funcPackageName + '\'' +
                ", apkName='" + apkName + '\'' +
                ", url='" + url + '\'' +
                ", version=" + version +
                ", count=" + count +
                '}';
    }
}
