// Stand-in for the Meta Audience Network SDK (not the real SDK): an ad, as passed to listeners.
package com.facebook.ads;

public interface Ad {
}
