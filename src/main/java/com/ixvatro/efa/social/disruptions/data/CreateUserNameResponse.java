package com.ixvatro.efa.social.disruptions.data;

/** The answer to setting the user name: only the error part. */
public class CreateUserNameResponse extends Response {
}
