package com.evrovia.allpointsrewards.model

/**
 * Answer of AppLogOut; it is only parsed, none of its fields is read.
 */
class ConsumerLoggedOutResponse
