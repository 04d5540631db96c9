// Stand-in for Facebook Audience Network 4.x, whose API no served version has: an ad, as handed
// to the listeners.
package com.facebook.ads;

public interface Ad {
}
