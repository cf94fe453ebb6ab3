// Stand-in for AppIntro (com.github.appintro, not served anywhere): the page animation the app names.
package com.github.appintro

sealed class AppIntroPageTransformerType {
    object Depth : AppIntroPageTransformerType()
}
