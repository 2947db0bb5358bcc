/*
 * Reuses the FAQ screen with menu code 11 and the contact-us title instead of 38 and the FAQ
 * title.
 */
package com.normevo.store86.activities;

import com.normevo.store86.R;

/**
 * The store's "info" menu pages: who the store is and how it ships.
 */
public class ContactUsActivity extends FAQActivity {

    @Override
    protected int menuCode() {
        return 11;
    }

    @Override
    protected int titleId() {
        return R.string.title_contact_us;
    }
}
