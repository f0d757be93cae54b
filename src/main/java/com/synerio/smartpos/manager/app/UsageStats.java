/*
 * Parcelable record of one app's usage: package name, launch count, total time and collection
 * date, all kept as strings. writeToParcel writes them in that order, and CREATOR reads them back
 * in the same order into the constructor.
 */
package com.synerio.smartpos.manager.app;

import android.os.Parcel;
import android.os.Parcelable;

public class UsageStats implements Parcelable {
   String collectDate;
   String launchCount;
   String packageName;
   String totalTime;
   public static final Creator<UsageStats> CREATOR = new Creator<UsageStats>() {
      public UsageStats createFromParcel(Parcel in) {
         // The reads must follow the write order, which matches the constructor's parameter order.
         return new UsageStats(in.readString(), in.readString(), in.readString(), in.readString());
      }

      public UsageStats[] newArray(int size) {
         return new UsageStats[size];
      }
   };

   public UsageStats(String packageName, String launchCount, String totalTime, String collectDate) {
      this.packageName = packageName;
      this.launchCount = launchCount;
      this.totalTime = totalTime;
      this.collectDate = collectDate;
   }

   public String getPackageName() {
      return this.packageName;
   }

   public String getLaunchCount() {
      return this.launchCount;
   }

   public String getTotalTime() {
      return this.totalTime;
   }

   public String getCollectDate() {
      return this.collectDate;
   }

   public int describeContents() {
      return 0;
   }

   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.packageName);
      dest.writeString(this.launchCount);
      dest.writeString(this.totalTime);
      dest.writeString(this.collectDate);
   }
}
