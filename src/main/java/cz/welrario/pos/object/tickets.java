/*
 * Holds a ticket's fields as public, directly written values; the three-argument constructor fills
 * only shop id, creation date and total, leaving every other field at zero or null.
 */
package cz.welrario.pos.object;

import java.util.Date;

public class tickets {
    public int id;
    public Date date_of_created;
    public String name;
    public int shopid;
    public int payed_by;
    public double discount;
    public String nameOfDiscount;
    public String typeOfDiscount;
    public double received;
    public double returnfund;
    public double total;

    public tickets(){

    }

    public tickets(int shopid, Date date_of_created, double total){
        this.date_of_created = date_of_created;
        this.shopid = shopid;
        this.total = total;
    }
}
