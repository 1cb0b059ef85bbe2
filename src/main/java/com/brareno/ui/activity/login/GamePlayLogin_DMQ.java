package com.brareno.ui.activity.login;

/**
 * The login screen of the _DMQ calls: the same flow as {@link GamePlayLogin}.
 */
public class GamePlayLogin_DMQ extends GamePlayLogin {
}
