// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): any ad, as passed to the
// listeners.
package com.facebook.ads;

public interface Ad {
}
