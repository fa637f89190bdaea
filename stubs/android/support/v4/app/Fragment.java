package android.support.v4.app;

/**
 * Stand-in for the support library's Fragment, which no registry here serves. Nothing creates
 * one: javac needs the type only to choose among Glide.with's overloads.
 */
public class Fragment {
}
