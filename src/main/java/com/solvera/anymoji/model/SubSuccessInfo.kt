/*
 * An empty class with no fields; its instances carry no data.
 */
package com.solvera.anymoji.model

class SubSuccessInfo
