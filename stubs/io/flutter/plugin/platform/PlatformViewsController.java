// Stand-in for Flutter's PlatformViewsController: this app shows no platform views, so it holds
// nothing.
package io.flutter.plugin.platform;

public final class PlatformViewsController {}
