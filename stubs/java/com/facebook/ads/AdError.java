// Stand-in for Facebook Audience Network's AdError (the stand-in ads never fail).
package com.facebook.ads;

public class AdError {
}
