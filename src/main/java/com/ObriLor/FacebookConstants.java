/*
 * Declares an empty public class that holds no constants or members.
 */
package com.ObriLor;

public class FacebookConstants {
}
