/*
 * Mutable holder for one NDEF record's raw parts: the TNF value, type bytes, id bytes and payload.
 * Setters store arrays without copying and getters return them as stored, so the caller and this
 * object share the same arrays.
 */
package com.dorvovan.oaf.apiv3.card.ndef;

public class NdefCustomRecord {
      private int tnf;//< tnf value of the record
      private byte[] type;//< custom record type
      private byte[] id;//< custom record id
      private byte[] payLoad;//< the record payload

      public byte[] getId() {
            return id;
      }

      public void setId(byte[] id) {
            this.id = id;
      }

      public byte[] getPayLoad() {
            return payLoad;
      }

      public void setPayLoad(byte[] payLoad) {
            this.payLoad = payLoad;
      }

      public int getTnf() {
            return tnf;
      }

      public void setTnf(int tnf) {
            this.tnf = tnf;
      }

      public byte[] getType() {
            return type;
      }

      public void setType(byte[] type) {
            this.type = type;
      }
}
