/*
 * Holds a screen's favorite setup as an Either: Left carries the current flag and the two calls a
 * toggle picks between, while Right (UnitRight) means there is nothing to favorite.
 */
package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.functional.either.Either
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.UnitRight
import io.reactivex.Observable

typealias FavoriteFun = (String) -> Observable<String>

val emptyConfig: Either<Triple<Boolean, FavoriteFun, FavoriteFun>, Unit> = UnitRight

fun favoriteConfig(
  isFavorite: Boolean,
  isFavoriteObservable: FavoriteFun,
  isNotFavoriteObservable: FavoriteFun
): Either<Triple<Boolean, FavoriteFun, FavoriteFun>, Unit> =
  Left(Triple(isFavorite, isFavoriteObservable, isNotFavoriteObservable))
