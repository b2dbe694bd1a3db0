/*
 * Stand-in for the VK sign-in SDK's error. Sign-in is not rebuilt, so no
 * error is ever made.
 */
package com.vk.sdk.api;

public class VKError {
}
