package com.evrovia.allpointsrewards.model

/**
 * One term of an autocomplete prediction; nothing reads its fields, so none are declared.
 */
class Terms
