package com.ixvatro.efa.social.disruptions.data;

/** The answer to rating a report: only the error part. */
public class CreateRatingResponse extends Response {
}
