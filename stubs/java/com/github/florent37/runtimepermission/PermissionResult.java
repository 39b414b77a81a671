// Stand-in for florent37 runtime-permission's PermissionResult: the answer handed to the callbacks (the app reads nothing from it).
package com.github.florent37.runtimepermission;

public class PermissionResult {
}
