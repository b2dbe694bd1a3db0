/*
 * Stand-in for the VK sign-in SDK's access token. Sign-in is not rebuilt, so
 * no token is ever made.
 */
package com.vk.sdk;

/**
 * Carries no token fields.
 */
public class VKAccessToken {
}
