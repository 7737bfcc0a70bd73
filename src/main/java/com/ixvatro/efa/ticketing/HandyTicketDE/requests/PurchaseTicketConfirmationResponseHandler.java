package com.ixvatro.efa.ticketing.HandyTicketDE.requests;

/** The confirmation carries nothing but a possible error. */
public class PurchaseTicketConfirmationResponseHandler extends HandyTicketDEDefaultHandler {
}
