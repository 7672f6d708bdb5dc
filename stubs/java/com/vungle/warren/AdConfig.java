// Stand-in for the Vungle SDK (com.vungle.warren): play options, passed through unused.
package com.vungle.warren;

public class AdConfig {
}
