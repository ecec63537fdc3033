package com.landatro.mobilemrb.common.model;

/** The result a BaseAsyncTask hands from its background work to onPageLoaded (callers use only the type). */
public class JHMessage {
}
