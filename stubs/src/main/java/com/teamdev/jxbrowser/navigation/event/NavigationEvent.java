// Stand-in for the JxBrowser API: an event of a browser's navigation.
package com.teamdev.jxbrowser.navigation.event;

public interface NavigationEvent {
}
