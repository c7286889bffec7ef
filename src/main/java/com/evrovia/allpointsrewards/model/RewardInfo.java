package com.evrovia.allpointsrewards.model;

/**
 * One entry of RewardSummary's Info list; nothing reads its fields, so none are declared.
 */
public class RewardInfo {
}
