package com.melvodor.libnakamap.value;

/**
 * Something a chat refers to, handed on to the chat screens' refer views; none of its members is
 * read yet.
 */
public class ChatReferValue {
}
