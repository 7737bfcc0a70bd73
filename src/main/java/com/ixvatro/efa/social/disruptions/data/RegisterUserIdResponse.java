package com.ixvatro.efa.social.disruptions.data;

/** The answer to registering a user id: only the error part. */
public class RegisterUserIdResponse extends Response {
}
