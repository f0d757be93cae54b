// Stand-in for the vendor's com.fenvevo.merchant.serverdriven.model.Params, written from this
// project's callers (EmvUserActionEvent, which only holds it); the card-reader merchant app it
// belongs to is not in the commit.
package com.fenvevo.merchant.serverdriven.model;

public class Params {
}
