/*
 * Plain value holder for a network host: its name, address text, raw address bytes and canonical
 * name. It is not a database model. The no-argument constructor sets the three strings to empty
 * but leaves the byte array null.
 */
package cz.welrario.pos.models;

public class Network {

     protected String host_name;

     protected String host_address;

     protected String canonical;

     protected byte[] address;

     public Network() {
         super();
         this.host_name = "";
         this.host_address = "";
         this.canonical = "";
     }

     public Network(String host_name, String host_address, byte[] address, String canonical) {
         this.host_name = host_name;
         this.host_address = host_address;
         this.address = address;
         this.canonical = canonical;
     }

    public String getHostName() {
        return host_name;
    }

    public void setHostName(String host_name) {
        this.host_name = host_name;
    }

    public String getHostAddress() {
        return host_address;
    }

    public void setHostAddress(String host_address) {
        this.host_address = host_address;
    }

    /**
     * Returns the array itself, so changes the caller makes to it also change this object.
     */
    public byte[] getAddress() {
        return address;
    }

    public void setAddress(byte[] address) {
        this.address = address;
    }

    public String getCanonical() {
        return canonical;
    }

    public void setCanonical(String canonical) {
        this.canonical = canonical;
    }

}
