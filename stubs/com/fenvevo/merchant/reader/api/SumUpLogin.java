// Stand-in for the card-reader SDK's login request, written from this project's callers
// (PaymentDialog); the SDK is not in the commit and not served.
package com.fenvevo.merchant.reader.api;

public class SumUpLogin {
    final String affiliateKey;

    private SumUpLogin(String affiliateKey) {
        this.affiliateKey = affiliateKey;
    }

    public static Builder builder(String affiliateKey) {
        return new Builder(affiliateKey);
    }

    public static class Builder {
        private final String affiliateKey;

        Builder(String affiliateKey) {
            this.affiliateKey = affiliateKey;
        }

        public SumUpLogin build() {
            return new SumUpLogin(affiliateKey);
        }
    }
}
