/*
 * A holder class whose only member is the Task enum.
 */
package com.ralneza.custmanager.services;

/**
 * Kinds of check request; JsonUtils builds the check JSON for each.
 */
public class CheckService {
    public enum Task {
        ATL, ATL_TEST
    }
}
