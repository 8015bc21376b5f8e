// Stand-in for the maker's library com.viterbi, which no registry serves.
package com.viterbi.common.base;

public interface BasePresenter {
}
