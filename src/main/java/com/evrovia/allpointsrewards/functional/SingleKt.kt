/*
 * RxJava Single helpers; flatten emits only a list's first element, and an empty list becomes an
 * error signal.
 */
package com.evrovia.allpointsrewards.functional

import io.reactivex.Single
import io.reactivex.functions.BiFunction

fun <A> Single<List<A>>.flatten(): Single<A> = this.flatMap { list -> list.first().let { Single.just(it) } }

fun <A, B, C> zipWith(xs: Single<A>, ys: Single<B>, f: (A, B) -> C): Single<C> = Single.zip(
    xs,
    ys,
    BiFunction { x: A, y: B -> f(x, y)})
