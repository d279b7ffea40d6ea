/*
 * Declares an empty fragment that only inherits behaviour from BaseFragment.
 */
package com.valvomex.miner.fragments;

public class MiningFragment extends BaseFragment {
}
