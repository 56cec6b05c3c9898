package com.google.android.gms.tasks;

/**
 * Stand-in for com.google.android.gms.tasks.Task (Play services Tasks API): the result of an
 * asynchronous operation.
 */
public abstract class Task<TResult> {

	/**
	 * Calls the listener on the main looper once the task is complete.
	 */
	public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

	public abstract boolean isSuccessful();
}
