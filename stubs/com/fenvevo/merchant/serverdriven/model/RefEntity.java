// Stand-in for the vendor's com.fenvevo.merchant.serverdriven.model.RefEntity, written from this
// project's callers (SignatureData, which only extends it); the card-reader merchant app it belongs
// to is not in the commit.
package com.fenvevo.merchant.serverdriven.model;

public abstract class RefEntity {
}
