// Stand-in for the maker's library com.viterbi, which no registry serves: only the members the app calls.
package com.viterbi.common.base;

public interface BasePresenter {
}
