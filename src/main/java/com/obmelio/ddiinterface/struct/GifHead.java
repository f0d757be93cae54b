/*
 * Plain holder for GIF-related header values: a String name and int fields for a name length, a
 * count, width, height, two x and two y values and two timing values. Each field is public and
 * also has a matching getter; nothing here sets or checks them, so callers fill every field
 * directly.
 */
package com.obmelio.ddiinterface.struct;

public class GifHead {
   public int   is_gif; 
   public String gif_name;
   public int    gif_namelen;
   public int    bmp_num;

   public int    Width;
   public int    Height;
   public int    x1;
   public int    x2;
   public int    y1;
   public int    y2;
   public int    gif_msecond;
   public int    gif_ad_second;
   
   public int getis_gif(){
   	    return this.is_gif;
   }

   public String getgif_name(){
   	return this.gif_name;
   }
   
   public int getgif_namelen(){
   	return this.gif_namelen;
   }
     
   public int getbmp_num(){
   	return this.bmp_num;
   }

   public int getWidth(){
   	return this.Width;
   }
     
   public int getHeight(){
   	return this.Height;
   }

   public int getx1(){
   	return this.x1;
   }
     
   public int getx2(){
   	return this.x2;
   }

   public int gety1(){
   	return this.y1;
   }
     
   public int gety2(){
   	return this.y2;
   }

   public int getgif_msecond(){
   	return this.gif_msecond;
   }

   public int getgif_ad_second(){
   	return this.gif_ad_second;
   }

}
