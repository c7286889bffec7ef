/*
 * Drives a favorite item in the options menu from three subjects: configs from emitConfig, menus
 * from emitMenu and taps from onFavoriteItemSelected. A change in the config state invalidates the
 * options menu, and each menu emitted after that gets an item built from the latest config. A tap
 * samples the latest config, shows the flipped state at once, then asks LoginFlow for a login
 * result and runs the matching FavoriteFun. The state reverts on failure or when a string comes
 * back, and that string is shown in a dialog. dispose ends all three subscriptions.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.support.v4.view.MenuItemCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import com.evrovia.allpointsrewards.functional.either.Either
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.allpointsrewards.functional.option.None
import com.evrovia.allpointsrewards.functional.option.Option
import com.evrovia.allpointsrewards.functional.option.getOrNull
import com.evrovia.allpointsrewards.functional.option.some
import com.evrovia.riiser.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.PublishSubject

class FavoriteMenuPresenter(
  private val activity: AppCompatActivity,
  private val registrationObservableMixin: LoginFlow
) {
  /**
   * Left carries (isFavorite, isFavoriteObservable, isNotFavoriteObservable) and Right means there
   * is no favorite item. It is fed by emitConfig, including from the toggle pipeline's own
   * subscriber.
   */
  private val configSubject =
    PublishSubject.create<Either<Triple<Boolean, FavoriteFun, FavoriteFun>, Unit>>()
  private val menuSubject =
    PublishSubject.create<Menu>()
  private val toggleSubject =
    PublishSubject.create<Unit>()
  private val disposables =
    CompositeDisposable()

  init {
    // The menu is invalidated only when the state code changes. For example, a favorite config (1)
    // flips to 2 on a tap and may revert to 1 on an error, which invalidates twice. Re-sending the
    // same flag does nothing.
    disposables.add(
      configSubject
        .map(ConfigStateMapper::toStateCode)
        .distinctUntilChanged()
        .subscribe(
          {
            activity.invalidateOptionsMenu()
          },
          FavoriteErrorIgnorer::ignoreError
        )
    )
    // Because a PublishSubject does not replay, menus that arrive before the first config are
    // dropped. A Right config adds no item, via MenuVisibilityMapper.
    disposables.add(
      menuSubject.withLatestFrom(
        configSubject,
        BiFunction(
          MenuConfigPairer::pairMenuWithConfig
        )
      )
        .flatMap(MenuVisibilityMapper::toFavoriteMenuPair)
        .subscribe(
          {
            val (menu, isFavorite) = it

            // The title and icon show the action a tap will take: unfavorite when the item is
            // already a favorite. The value 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM.
            MenuItemCompat.setShowAsAction(
              menu.add(
                0,
                R.id.action_favorite,
                1,
                activity.getString(if (isFavorite) R.string.unfavorite else R.string.favorite)
              ).setIcon(if (isFavorite) R.drawable.ic_unfavorite else R.drawable.ic_favorite), 1
            )
          },
          MenuErrorIgnorer::ignoreError
        )
    )
    // On each toggle the current config first flips its state, then the login result decides the outcome
    disposables.add(
      Observable.switchOnNext(
        configSubject.sample(toggleSubject)
          .flatMap<Observable<Pair<Triple<Boolean, FavoriteFun, FavoriteFun>, Option<String>>>> {
            // sample fires only if a config arrived since the previous tap, so taps before any
            // config are ignored. A tap while the config is Right emits nothing. switchOnNext
            // drops a previous tap's pending results once a new tap starts.
            when (it) {
              is Left -> {
                val (isFavorite, isFavoriteObservable, isNotFavoriteObservable) = it.left
                // startWith emits the flipped state first, so the menu updates before login
                // finishes. onErrorReturnItem restores the sampled state, with no message, if
                // login or the call fails.
                Observable.just(
                  registrationObservableMixin.getLoginSingle().flatMapObservable(
                    FavoriteToggleMapper(
                      isFavorite,
                      isFavoriteObservable,
                      isNotFavoriteObservable
                    )::apply
                  ).onErrorReturnItem(Pair(Triple(isFavorite, isFavoriteObservable, isNotFavoriteObservable), None))
                    .startWith(Pair(Triple(!isFavorite, isFavoriteObservable, isNotFavoriteObservable), None))
                )
              }
              is Right -> Observable.empty()
            }
          }
      )
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
          {

            // Each pair goes back into configSubject and becomes the config that the next tap
            // samples.
            val (isFavorite, isFavoriteObservable, isNotFavoriteObservable) = it.first

            emitConfig(
              favoriteConfig(
                isFavorite,
                isFavoriteObservable,
                isNotFavoriteObservable
              )
            )

            // A dialog appears only when the pair carries a string. The null button listener just
            // dismisses it.
            it.second.getOrNull()
              ?.let {
                AlertDialog.Builder(activity)
                  .setTitle(activity.getString(R.string.favorite_error))
                  .setMessage(it)
                  .setPositiveButton(
                    activity.getString(R.string.ok),
                    null
                  )
                  .show()
              }
          },
          ToggleErrorIgnorer::ignoreError
        )
    )
  }

  /**
   * The Left branch wraps the same Triple in a new Left, and Right passes through as is.
   */
  fun emitConfig(
    config: Either<Triple<Boolean, FavoriteFun, FavoriteFun>, Unit>
  ) {
    configSubject.onNext(
      when (config) {
        is Left -> Left(config.left)
        is Right -> config
      }
    )
  }

  fun emitMenu(menu: Menu) {
    menuSubject.onNext(menu)
  }

  /**
   * Returns false for any other item id, leaving that item unhandled here.
   */
  fun onFavoriteItemSelected(
    item: MenuItem
  ) = when {
    item.itemId == R.id.action_favorite -> {
      toggleSubject.onNext(Unit)
      true
    }

    else -> false
  }

  /**
   * After this call the subjects still accept onNext, but nothing reacts to it.
   */
  fun dispose() {
    disposables.dispose()
  }

  /**
   * distinctUntilChanged compares these codes, so swapping the FavoriteFun pair while keeping the
   * same flag does not invalidate the menu.
   */
  private object ConfigStateMapper {
    // 1 = favorite, 2 = not favorite, 3 = no config
    fun toStateCode(config: Either<Triple<Boolean, FavoriteFun, FavoriteFun>, Unit>) =
      when (config) {
        is Left -> if (config.left.first) 1 else 2
        is Right -> 3
      }
  }

  private object MenuConfigPairer {
    fun pairMenuWithConfig(
      menu: Menu, config: Either<Triple<Boolean, FavoriteFun, FavoriteFun>, Unit>
    ) = Pair(menu, config)
  }

  private object MenuVisibilityMapper {
    fun toFavoriteMenuPair(
      pair: Pair<Menu, Either<Triple<Boolean, FavoriteFun, FavoriteFun>, Unit>>
    ): Observable<Pair<Menu, Boolean>> {
      val (menu, config) = pair

      return when (config) {
        is Left -> Observable.just(Pair(menu, config.left.first))
        is Right -> Observable.empty()
      }
    }
  }

  /**
   * A Left login result yields the sampled, unflipped state, which undoes the flip. A Right result
   * calls isNotFavoriteObservable when isFavorite is true and isFavoriteObservable otherwise,
   * passing the login id.
   */
  private class FavoriteToggleMapper(
    private val isFavorite: Boolean,
    private val isFavoriteObservable: FavoriteFun,
    private val isNotFavoriteObservable: FavoriteFun
  ) {
    fun apply(
      loginIdResult: Either<Unit, String>
    ): Observable<Pair<Triple<Boolean, FavoriteFun, FavoriteFun>, Option<String>>> =

      when (loginIdResult) {
        is Left -> Observable.just(
          Pair(
            Triple(isFavorite, isFavoriteObservable, isNotFavoriteObservable),
            None
          )
        )
        is Right -> (
          if (isFavorite)
            isNotFavoriteObservable(loginIdResult.right)
          else
            isFavoriteObservable(loginIdResult.right)
          ).map {
          // Every string the call emits is paired with the sampled state, so it reverts the flip
          // and shows up in the error dialog. If the call completes without emitting, the flipped
          // state stays.
          Pair(
            Triple(isFavorite, isFavoriteObservable, isNotFavoriteObservable),
            it.some()
          )
        }
      }
  }

  /**
   * Each ignorer drops the error without any message. By then RxJava has already ended that
   * subscription, so its pipeline receives nothing further.
   */
  private object MenuErrorIgnorer {
    fun ignoreError(
      e: Throwable
    ): Unit = Unit
  }

  private object FavoriteErrorIgnorer {
    fun ignoreError(
      e: Throwable
    ): Unit = Unit
  }

  private object ToggleErrorIgnorer {
    fun ignoreError(
      e: Throwable
    ): Unit = Unit
  }
}
