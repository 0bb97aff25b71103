package com.velrania;

public final class BuildConfig {
	
    public final static boolean DEBUG = false;
    
}
