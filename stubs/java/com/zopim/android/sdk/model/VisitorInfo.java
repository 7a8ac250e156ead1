// Stand-in for the live chat SDK's visitor details (see ZopimChat).
package com.zopim.android.sdk.model;

public class VisitorInfo {
    public String name;
    public String email;
    public String note;

    public static class Builder {
        private final VisitorInfo info = new VisitorInfo();

        public Builder name(String name) {
            info.name = name;
            return this;
        }

        public Builder email(String email) {
            info.email = email;
            return this;
        }

        public Builder note(String note) {
            info.note = note;
            return this;
        }

        public VisitorInfo build() {
            return info;
        }
    }
}
