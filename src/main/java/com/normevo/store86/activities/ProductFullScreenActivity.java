package com.normevo.store86.activities;

// Placeholder so callers compile; the screen comes in a later issue.
public class ProductFullScreenActivity extends ActivityRequestSender {
}
